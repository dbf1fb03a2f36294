/*
 * Public URI constants for the knowledge provider: the root authority URI and one URI per table,
 * whose paths match the bare-path codes the provider handles.
 */
package cn.velvinor.provider.knowledge;

import android.net.Uri;

public class KnowledgeUris
{
  /**
   * Root URI; the provider sends its change notifications on this one.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://com.iyd.reader.book112043.knowledge");
  public static final Uri ATTENTION_URI = Uri.withAppendedPath(KnowledgeUris.CONTENT_URI, "knowledgeAttention");
  public static final Uri FAVORITE_URI = Uri.withAppendedPath(KnowledgeUris.CONTENT_URI, "knowledgeFavorite");
  public static final Uri HOT_URI = Uri.withAppendedPath(KnowledgeUris.CONTENT_URI, "knowledgeHot");
  public static final Uri LATEST_URI = Uri.withAppendedPath(KnowledgeUris.CONTENT_URI, "knowledgeLatest");
  public static final Uri TAG_URI = Uri.withAppendedPath(KnowledgeUris.CONTENT_URI, "knowledgeTag");
}
