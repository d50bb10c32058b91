// Stand-in for the maker's library org.corebounce (not available): gives access to a model.
package org.corebounce.caf;

public interface IModelProvider<T> {
	T getModel();
}
