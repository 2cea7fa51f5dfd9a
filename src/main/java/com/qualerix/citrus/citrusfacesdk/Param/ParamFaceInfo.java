/*
 * Has no fields; the tests pass an instance, or null, to setParam.
 */
package com.qualerix.citrus.citrusfacesdk.Param;

public class ParamFaceInfo
{
}
