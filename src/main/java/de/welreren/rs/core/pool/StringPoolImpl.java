package de.welreren.rs.core.pool;

import de.welreren.rs.core.api.pool.SimplePool;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.LinkedList;

/**
 * простой пул строк
 */
public class StringPoolImpl extends RSAbstractService implements SimplePool<String> {
	/**
	 * элементы пула
	 */
	private LinkedList<String> list = new LinkedList<String>();
	
	/**
	 * максимальный размер пула
	 */
	private int maxSize = 50;
	
	/**
	 * добавить элемент в пул
	 */
	public synchronized boolean push(String aString) {
		// A full pool rejects the string and returns false. A null string is accepted, so pop
		// returning null can mean an empty pool or a stored null.
		if (list.size() >= maxSize) return false;
		list.add(aString);
		return true;
	}
	
	/**
	 * извлечь и удалить элемент из пула
	 */
	public synchronized String pop() {
		if (list.isEmpty()) return null;
		// Strings are added at the tail and taken from the head, so they come out in first-in,
		// first-out order.
		return list.removeFirst();
	}
	
	/**
	 * кол-во элементов в пуле
	 */
	public synchronized int size() {
		return list.size();
	}
	
	/**
	 * кол-во свободных слотов
	 */
	public synchronized int free() {
		// Lowering maxSize below the current count makes this negative; for example, 10 items with
		// maxSize 8 give -2.
		return maxSize - list.size();
	}
	
	/**
	 * устанавливает размер пула
	 */
	public void setMaxSize(int aMaxSize) {
		maxSize = aMaxSize;
	}
}
