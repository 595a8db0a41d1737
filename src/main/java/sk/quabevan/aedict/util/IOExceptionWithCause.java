/*
 * An IOException that carries both a message and a cause, attaching the cause through initCause
 * after the message-only super constructor.
 */
package sk.quabevan.aedict.util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class IOExceptionWithCause extends IOException
{
	private static final long serialVersionUID = 1L;

	public IOExceptionWithCause(@NotNull String detailMessage, @NotNull Throwable cause)
	{
		super(detailMessage);
		initCause(cause);
	}
}
