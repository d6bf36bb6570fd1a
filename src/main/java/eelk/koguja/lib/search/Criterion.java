package eelk.koguja.lib.search;

/**
 * One criterion of a search; a null value filters nothing.
 */
public class Criterion<T> {

	private T value;

	/**
	 * An unset criterion holds null, so it filters nothing.
	 */
	public Criterion() {
	}

	public Criterion(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
