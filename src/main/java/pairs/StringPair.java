/*
 * Mutable pair of strings. The fields are public, so the getters and direct access see the same
 * values.
 */
package pairs;

public class StringPair {

	public String first;

	public String second;

	public StringPair(String first, String second) {

		this.first = first;
		this.second = second;
	}

	public String getFirst() {

		return first;
	}

	public String getSecond() {

		return second;
	}

}
