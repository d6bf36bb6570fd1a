package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for one kind of object: T the object, E its search criteria, R a search result row.
 */
public abstract class Model<T, E, R> {

	/**
	 * @return the new object's id
	 */
	public abstract int create(T object) throws SQLException;

	public abstract T get(int objectID) throws SQLException, ObjectNotFound;

	public abstract void modify(T object) throws SQLException;

	public abstract void delete(int objectID) throws SQLException, ObjectNotFound;

	/**
	 * Search returns rows of type R, which need not be the stored type T.
	 */
	public abstract List<R> search(E expression) throws SQLException;
}
