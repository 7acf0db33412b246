/*
 * Lists the two locales known to the program, English and Russian, as enum constants.
 */
package constants;

public enum LocaleCollection {
    en,
    ru
}
