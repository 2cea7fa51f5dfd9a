package com.qualerix.citrus.citrusfacesdk;

/**
 * Plain holder filled natively by Face.getFeature; SearchEngineFace.AddWithFeat reads feature.
 */
public class Feat {
    public float[] feature;
}
