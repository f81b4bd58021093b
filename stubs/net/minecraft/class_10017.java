// Stand-in for Minecraft's EntityRenderState (the host is not available here); not the real class.
package net.minecraft;

/** What an entity renderer keeps of its entity for one frame. */
public class class_10017 {
    /** Squared distance from the camera to the entity. */
    public double field_53332;
    /** Packed light at the entity. */
    public int field_61820;
}
