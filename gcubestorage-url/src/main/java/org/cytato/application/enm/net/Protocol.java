package org.cytato.application.enm.net;

/**
 * Interface that contains definition of protocol names
 * defined and managed by the CytaToStorage URL handler.
 */
public interface Protocol {
    
	/**
	 * Must equal the handler package's last segment for the default URL handler lookup.
	 */
	public final static String CYTATO_STORAGE = "gcubestorage";
	
	public final static String FILE = "file";

}// end Protocol
