// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

public enum SharingStatus {
    Sharing_Self_Send_Begin,
    Sharing_Self_Send_End,
    Sharing_Other_Share_Begin,
    Sharing_Other_Share_End
}
