// Stand-in written for this project in place of the maker's ksoap2 copy: a named text value
// (written into the request as its text, and each result child of a reply).
package lanverio.ksoap2.serialization;

public class SoapPrimitive {
	public final String namespace, name, value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
