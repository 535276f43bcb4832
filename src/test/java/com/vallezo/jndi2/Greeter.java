package com.vallezo.jndi2;

/** A test object to bind in the naming service */
public class Greeter {

	public String hello(String name) {
		return "Hello " + name;
	}

	public int add(int a, int b) {
		return a + b;
	}

	public int[] pair(int a, int b) {
		return new int[] { a, b };
	}

	public int sum(int[] values) {
		int sum = 0;
		for (int value : values) {
			sum += value;
		}
		return sum;
	}
}
