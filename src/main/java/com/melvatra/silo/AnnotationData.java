package com.melvatra.silo;

/**
 * Class used internally by Silo for annotation data processing.
 * It stores name of the foreign field and associated class.
 */
class AnnotationData {
	public Class<? extends Storable> klass;
	public String foreignField;
	public boolean dependent;
}
