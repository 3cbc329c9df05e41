/**
 * Turns the streaming protocol setting into a VLC stream output: http gives a transport stream on
 * the configured port (8080 gives url=:8080), udp one sent to address:port, and any other value
 * the vlc.sout setting as stored.
 */
public class JTVLANSout {
    
    //VLC stream output of the configured protocol (http, udp or custom)
    public static String getSout() {
        String protocol = JTVLANSettings.getString("vlc.streaming.protocol");
        if ("http".equals(protocol)) {
            return "standard{access=http,mux=ts,url=:" + JTVLANSettings.getString("vlc.http.port") + "}";
        }
        if ("udp".equals(protocol)) {
            return "standard{access=udp,mux=ts,url=" + JTVLANSettings.getString("vlc.udp.address")
                    + ":" + JTVLANSettings.getString("vlc.udp.port") + "}";
        }
        return JTVLANSettings.getString("vlc.sout");
    }
}
