// Stand-in for the maker's library org.corebounce (not available): how a task is scheduled.
package org.corebounce.threads;

public enum Exec {
	ASYNC
}
