/*
 * Holds two values of any types in mutable, package-visible fields first and second.
 */
package com.melsatra.infrastructure.vcenter;

public class Pair<F, S> {
	F first;
	S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
