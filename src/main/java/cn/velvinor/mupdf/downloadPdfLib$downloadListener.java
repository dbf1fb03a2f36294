package cn.velvinor.mupdf;

/**
 * Told how the PDF library download ended: 1 done, 0 failed.
 */
public interface downloadPdfLib$downloadListener {

    void result(int result);
}
