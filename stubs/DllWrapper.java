// Stand-in for TV Scheduler Pro's DllWrapper, its bridge to the native DVB
// libraries of Windows: JTVLANSession only creates one.
public class DllWrapper {
}
