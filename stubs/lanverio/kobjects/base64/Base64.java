// Stand-in written for this project in place of the maker's ksoap2 copy (kobjects Base64):
// only the call CloudFunction makes, done with java.util.Base64.
package lanverio.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
