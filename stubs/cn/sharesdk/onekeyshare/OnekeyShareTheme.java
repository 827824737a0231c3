// Stand-in for ShareSDK's OnekeyShareTheme: only the members the app calls.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    SKYBLUE
}
