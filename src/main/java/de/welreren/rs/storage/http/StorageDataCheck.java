package de.welreren.rs.storage.http;

import de.welreren.rs.core.http.data.AbstractUploadDataCheck;

/**
 * Check-component for incoming data.
 */
public class StorageDataCheck extends AbstractUploadDataCheck {
}
