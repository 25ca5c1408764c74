package com.torvitec.pyramids.model;

import com.syvavex.base.model.AbstractModelFactory;

/**
 * The game uses the base models unchanged.
 */
public class ModelFactory extends AbstractModelFactory {
}
