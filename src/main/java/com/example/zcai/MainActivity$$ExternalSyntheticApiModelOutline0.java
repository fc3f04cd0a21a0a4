/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.example.zcai;

public final class MainActivity$$ExternalSyntheticApiModelOutline0
{
}
