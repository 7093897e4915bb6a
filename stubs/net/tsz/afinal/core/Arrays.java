package net.tsz.afinal.core;

import java.util.List;

/** Stand-in replacement for the afinal library's Arrays helper, written for this project. */
public class Arrays {
	@SafeVarargs
	public static <T> List<T> asList(T... array) {
		return java.util.Arrays.asList(array);
	}
}
