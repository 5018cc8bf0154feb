package com.bellarex.psjoy.crypto2;

/**
 * Abstract base class for classes implementing BlockTransform
 */
public abstract class AbstractBlockTransform implements BlockTransform {
}
