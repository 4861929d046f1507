/*
 * A message-less IOException subtype, so a catch can single it out by type.
 */
package com.zaldatro.games;

import java.io.IOException;

public final class DownloadCancelledException extends IOException { }
