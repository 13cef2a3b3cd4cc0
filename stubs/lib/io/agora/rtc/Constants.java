// Stand-in for the Agora RTC SDK's io.agora.rtc.Constants (the SDK is a native engine that can't run
// on the JVM): only the two values the app passes to the engine.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
}
