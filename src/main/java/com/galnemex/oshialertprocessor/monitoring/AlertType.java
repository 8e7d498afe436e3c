package com.galnemex.oshialertprocessor.monitoring;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the alertType string values handed to the notification processors. The block comment after
 * the class says when each one applies.
 */
public class AlertType
{
    public static final String ALERT_TYPE_NEW_ALERT = "new";
    public static final String ALERT_TYPE_REPEATED_ALERT = "repeated";
    public static final String ALERT_TYPE_MODIFIED_ALERT = "modified";
    public static final String ALERT_TYPE_CANCELED_ALERT = "canceled";

    /**
     * Immutable set of all four alert types, for membership checks. A new type constant must also
     * be added here.
     */
    public static final Set<String> VALID_ALERT_TYPES_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    ALERT_TYPE_NEW_ALERT,
                    ALERT_TYPE_REPEATED_ALERT,
                    ALERT_TYPE_MODIFIED_ALERT,
                    ALERT_TYPE_CANCELED_ALERT)));
}

/*
alertType:

1.) New alert

System is set to new alert status by JavaScript function.


2.) Repeated alert

System is set to the same alert status as before by JavaScript function.


3.) Modified alert

System is set to an alert status that differs from previous alert status by JavaScript function.


4.) Cancelled alert

System is set to an OK status by JavaScript function.
Notification is only done when the previous status was an alert status.
 */
