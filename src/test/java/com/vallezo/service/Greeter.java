package com.vallezo.service;

/** The naming interface of the test object com.vallezo.jndi2.Greeter */
public interface Greeter {
	String hello(String name);
	int add(int a, int b);
	int sum(int[] values);
}
