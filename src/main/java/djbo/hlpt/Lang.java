/*
 * Declares an empty package-private interface that has no members.
 */
package djbo.hlpt;

interface Lang {}
