package poseidon.bot;

import java.util.Vector;

/* the rows of a ZTStd.getVectorBySelect result (element 0 labels, 1 types, then rows), each handed out once */
public class KeyWordPool {

	Vector _keys = null;

	int _next = 2;

	public KeyWordPool(Vector keys) {
		this._keys = keys;
	}

	public synchronized Vector GetKey() {
		if (_next >= _keys.size()) {
			return null;
		}
		return (Vector) _keys.get(_next++);
	}
}
