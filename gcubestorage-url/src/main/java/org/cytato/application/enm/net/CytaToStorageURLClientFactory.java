package org.cytato.application.enm.net;

/**
 * This interface represents a factory responsible for the creation
 * of objects that implements the {@link CytaToStorageURLClient}
 * interface. Used to dynamically register a CytaToStorageURLClient
 * implementation for the cytato URL protocol.
 * @see {@link CytaToStorageURLClient}.
 */
public interface CytaToStorageURLClientFactory {

	/**
	 * Returns the CytaToStorageURLClient to be used to handle
	 * basic protocol operations. CytaToStorageURLClient will
	 * be allocated via this factory.
	 * @return an object implementing the {@link CytaToStorageURLClient},
	 * an object that implements the storage client API, null if none.
	 */
	public CytaToStorageURLClient create();

}// end CytaToStorageURLClientFactory
