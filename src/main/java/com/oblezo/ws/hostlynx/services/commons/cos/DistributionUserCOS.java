package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class of service of a distribution user.
 */
public class DistributionUserCOS {

    /**
     * How a settings field is shown to the user (codes 0, 1, 2 in the attributes).
     */
    public enum FieldVisibilityStatus {
        /**
         * Enums serialize by constant name, so renaming one breaks reading serialized objects that
         * hold it.
         */
        READ_ONLY, READ_ONLY_HIDDEN, READ_WRITE
    }
}
