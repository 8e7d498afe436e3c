package com.galnemex.oshi.internal;

/**
 * Holds the fixed product name, version and release date as constants; the private constructor
 * prevents creating instances.
 */
public class ProductSettings {

    // ===== constants ================================================================================================
    public static final String PRODUCT_NAME = "GALNEMEX-OSHI-Library";                // name of product
    public static final String PRODUCT_VERSION = "1.0.3";                          // version of product
    public static final String PRODUCT_RELEASE_DATE = "15 Nov 2024";               // release date of product


    // ===== constructor ==============================================================================================
	/**
	 * Private default constructor.
	 */
    private ProductSettings() {
        // assure this object is not instantiable
    }

}
