/*
 * Lazily creates, once per process, the factory subclass named by the application, using its
 * no-argument constructor.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;

public abstract class AbstractModelFactory
{
	private static AbstractModelFactory instance = null;
	
	public static AbstractModelFactory getInstance()
	{
		synchronized(AbstractModelFactory.class)
		{
			if(instance == null)
				try
				{
					instance =
						BaseApplication.getInstance().getModelFactoryClass().newInstance();
				}
				catch(Exception e)
				{
					// On failure, instance stays null, so the next call tries again.
					throw new RuntimeException("Cannot create model factory class", e);
				}
			return instance;
		}
	}
}
