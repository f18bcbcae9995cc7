/*
 * An abstract base type that declares no members of its own.
 */
package com.jalletor.megaphoto;

public abstract class EffectBase {
}
