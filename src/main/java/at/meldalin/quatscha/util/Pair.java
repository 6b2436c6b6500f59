/*
 * Mutable holder for two values of independent types, both null until set.
 */
package at.meldalin.quatscha.util;

public class Pair<K, V> {
	
	private K first;
	private V second;
	
	public K getFirst() {
		return first;
	}
	
	public void setFirst(K first) {
		this.first = first;
	}
	
	public V getSecond() {
		return second;
	}
	
	public void setSecond(V second) {
		this.second = second;
	}

}
