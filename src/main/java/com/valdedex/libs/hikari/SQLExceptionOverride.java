package com.valdedex.libs.hikari;

import java.sql.SQLException;

/**
 * A "callback" which allows an underlying SQLException to be examined and determine if the
 * connection should be evicted from the pool.
 */
public interface SQLExceptionOverride
{
   /**
    * By default every exception evicts the connection. Implementers return DO_NOT_EVICT to keep
    * it.
    */
   default Override adjudicate(final SQLException sqlException) {
      return Override.CONTINUE_EVICT;
   }

   enum Override {
      CONTINUE_EVICT, DO_NOT_EVICT
   }
}
