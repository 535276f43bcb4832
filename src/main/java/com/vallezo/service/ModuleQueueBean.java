package com.vallezo.service;

/**
 * The interface of the module queue (com.vallezo.module.loader.ModuleQueue.ModuleQueueBean)
 * handed out by a naming lookup of "ModuleQueue".
 */
public interface ModuleQueueBean {

	/**
	 * Return the number of module descriptors waiting in the queue
	 * @return int
	 */
	public int getSize();

	/**
	 * Return the ids of the module descriptors waiting in the queue
	 * @return String[]
	 */
	public String[] getQueue();
}
