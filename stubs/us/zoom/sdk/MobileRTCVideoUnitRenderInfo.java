// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

public class MobileRTCVideoUnitRenderInfo {
    public int aspect_mode;
    public boolean is_border_visible;

    /**
     * The four percentages are ignored in this stub, though the SDK uses them to place and size
     * the unit.
     */
    public MobileRTCVideoUnitRenderInfo(int xPercent, int yPercent, int widthPercent, int heightPercent) {
    }
}
