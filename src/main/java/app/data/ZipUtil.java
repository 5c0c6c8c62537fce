/*
 * Extracts zip archives into a directory and packs a single file into a zip beside it. unzip reads
 * entries in order, skips any whose canonical path leaves the output directory, creates parent
 * directories, and copies each file entry through a 4 KB buffer. zip writes one entry named after
 * the file into fileString.zip in the same folder and returns that path. Both print or log
 * exceptions and stop, and zip then returns null.
 */
package app.data;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public static void unzip(File path, File outPath) {
        try {
            //获得ZipInputStream以便读取压缩文件
            ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
            ZipEntry zipEntry = inZip.getNextEntry();
            byte[] buf = new byte[1024 * 4];
            // The trailing separator keeps a sibling such as out2 from passing the prefix test for
            // out.
            String outRoot = outPath.getCanonicalPath() + File.separator;
            while (zipEntry != null) {
                //获取entry的名字
                String szName = zipEntry.getName();

                // Example: with outRoot /data/out/, an entry named ../x resolves to /data/x and is
                // skipped.
                File file = new File(outPath, szName);
                // Skip entries that would land outside the output directory
                if (!file.getCanonicalPath().startsWith(outRoot)) {
                    zipEntry = inZip.getNextEntry();
                    continue;
                }
                // Parents are created even when the archive has no separate directory entry for
                // them.
                File fileParent = new File(file.getParent());
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                if (!zipEntry.isDirectory()) {
                    FileOutputStream out = new FileOutputStream(file);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(out, buf.length);

                    int len;
                    // read returns -1 at the end of the current entry, so each loop copies exactly
                    // one entry.
                    while ((len = inZip.read(buf, 0, buf.length)) >= 0) {
                        //存到bufferOut
                        bufferOut.write(buf, 0, len);
                    }
                    //关闭流
                    bufferOut.flush();
                    bufferOut.close();
                } else {
                    //创建一个目录
                    file.mkdir();
                }
                //定位到下一个文件入口
                zipEntry = inZip.getNextEntry();
            }
            inZip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * fold is the directory and fileString the file name inside it; the zip entry takes the bare
     * name, and an existing .zip is overwritten.
     */
    public static String zip(String fold, String fileString) {
        try {
            Log.v("ziptool", "fold:" + fold + " fileString:" + fileString);
            File filePath = new File(fold, fileString);
            File zipFilePath = new File(fold, fileString + ".zip");
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            FileInputStream fileInputStream = new FileInputStream(filePath);
            zipOutputStream.putNextEntry(zipEntry);
            //读取出来的数据放到buffer中
            byte[] buffer = new byte[4096];
            while (true) {
                int count = fileInputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                zipOutputStream.write(buffer, 0, count);
            }
            fileOutputStream.flush();
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
            // Closing the zip stream finishes the archive by writing its central directory.
            zipOutputStream.close();
            fileOutputStream.close();
            fileInputStream.close();
            return zipFilePath.getPath();

        } catch (Exception e) {
            Log.v("ziptool", "zip file exception:" + e);
        }
        return null;
    }

}
