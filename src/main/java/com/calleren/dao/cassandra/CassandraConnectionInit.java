/*
 * Provides a runnable entry point whose main method does no work.
 */
package com.calleren.dao.cassandra;

public class CassandraConnectionInit {

	public static void main(String[] args) {
	}

}
