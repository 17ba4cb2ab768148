// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

public interface IRequestLocalRecordingPrivilegeHandler { }
