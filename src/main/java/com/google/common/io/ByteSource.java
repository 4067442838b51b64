/*
 * Abstract source of bytes: subclasses supply openStream, and copyTo and read open fresh streams
 * from it, registering each with a Closer so the finally block closes them even when copying
 * fails. sizeIfKnown is absent unless overridden, and read passes a present size on as the
 * expected length.
 */
package com.google.common.io;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ByteSource {
   protected ByteSource() {
   }

   public abstract InputStream openStream() throws IOException;

   public Optional<Long> sizeIfKnown() {
      return Optional.absent();
   }

   public long copyTo(ByteSink sink) throws IOException {
      Preconditions.checkNotNull(sink);
      Closer closer = Closer.create();

      try {
         InputStream in = closer.register(this.openStream());
         OutputStream out = closer.register(sink.openStream());
         long copied = ByteStreams.copy(in, out);
         return copied;
      } catch (Throwable e) {
         // rethrow marks this as the primary failure, so an exception thrown later by close() does
         // not replace it.
         throw closer.rethrow(e);
      } finally {
         closer.close();
      }
   }

   public byte[] read() throws IOException {
      Closer closer = Closer.create();

      byte[] result;
      try {
         InputStream in = closer.register(this.openStream());
         Optional<Long> size = this.sizeIfKnown();
         byte[] bytes = size.isPresent() ? ByteStreams.toByteArray(in, size.get()) : ByteStreams.toByteArray(in);
         result = bytes;
      } catch (Throwable e) {
         throw closer.rethrow(e);
      } finally {
         closer.close();
      }

      return result;
   }
}
