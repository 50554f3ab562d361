package de.welreren.rs.workspace.api;

/**
 * Nachrichten-Stufen der Validierung von {@link RSTXFormPage}
 * 
 */
public enum RSValidationMessageLevel
{
  /**
   * Informationsmeldung (keine Aktion i.d.R. erforderlich)
   */
  INFO,
  /**
   * Warnmeldung(eine Korrektur wird nicht erzwungen)
   */
  WARNING,
  /**
   * Fehlermeldung (die Seite kann nicht gedruckt werden)
   */
  ERROR
}
