/*
 * The relations a mark can state; only equality exists here.
 */
package net.drarinix.app.android.model.spectation;

public enum Relation {
	EQ
}
