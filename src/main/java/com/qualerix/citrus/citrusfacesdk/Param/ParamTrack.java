/*
 * Has no fields; the tests pass an instance, or null, as setParam's last argument.
 */
package com.qualerix.citrus.citrusfacesdk.Param;

public class ParamTrack
{
}
