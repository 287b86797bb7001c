/*
 * Scrambles and unscrambles a file in place by XOR-ing each byte with the low eight bits of its
 * offset inside a 32 KiB window. The file is memory-mapped read-write one full window at a time,
 * then once more for the shorter tail, and each window is forced to disk before the next. Because
 * XOR is its own inverse, encrypt and decrypt run the same transform, and applying it twice
 * restores the original bytes. Failures of either are reported as false.
 */
package com.calvaro.hzyc.appstore.emember.util;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;

/**
 * 文件解密器
 */
public class FileDecryptor {
    /**
     * The key restarts at zero in every window, but since this size is a multiple of 256, the
     * effective key is the low eight bits of the byte's absolute file offset.
     */
    private static final int CIPHER_BUFFER_LENGTH = 32 * 1024;
    public static final String CIPHER_TEXT_SUFFIX = ".cipher";
    private File file = null;

    public FileDecryptor(File file) {
        this.file = file;
    }

    public FileDecryptor(String filePath) {
        this(new File(filePath));
    }

    /**
     * Returns null when the path does not exist, so a missing file yields no decryptor.
     */
    public static FileDecryptor getFileDecryptor(String cipherTextPath) {
        File file = new File(cipherTextPath);
        if (file == null || !file.exists()) {
            return null;
        }
        return new FileDecryptor(file);
    }

    /**
     * Checks again that the file exists, as it may have been removed after construction.
     */
    public boolean encrypt() {
        if (!file.exists()) {
            return false;
        }

        return this.encrypt(file.getAbsolutePath());
    }

    public boolean decrypt() {
        if (!file.exists()) {
            return false;
        }

        return this.decrypt(file.getAbsolutePath());
    }

    /**
     * 加密
     */
    private boolean encrypt(String inputPath) {
        try {
            long startTime = System.currentTimeMillis();

            long totalLength, multiples, remainder;
            MappedByteBuffer buffer;
            // 打开文件
            File f = new File(inputPath);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            totalLength = raf.length();
            FileChannel channel = raf.getChannel();
            // 计算映射次数与每次可映射大小
            multiples = totalLength / CIPHER_BUFFER_LENGTH;
            remainder = totalLength % CIPHER_BUFFER_LENGTH;
            // 映射最大可映射大小(CIPHER_BUFFER_LENGTH)
            for (int i = 0; i < multiples; i++) {
                buffer = channel.map(MapMode.READ_WRITE, (long) CIPHER_BUFFER_LENGTH * i, CIPHER_BUFFER_LENGTH);
                // 加密每次循环应该变化的字节数值(是当前字节所对应的数组长度不停重复变化)
                for (int j = 0; j < CIPHER_BUFFER_LENGTH; j++) {
                    byte rawByte = buffer.get(j);
                    // The int j is XOR-ed and cast back to byte, so only its low eight bits count:
                    // the byte at window offset 300 is XOR-ed with 44.
                    byte tmp = (byte) (rawByte ^ j);
                    buffer.put(j, tmp);
                }
                // force() writes the changed window back to the file before the next window is
                // mapped.
                buffer.force();
                buffer.clear();
            }
            // 映射剩余可映射大小(不大于CIPHER_BUFFER_LENGTH)
            buffer = channel.map(MapMode.READ_WRITE, CIPHER_BUFFER_LENGTH * multiples, remainder);
            // 加密每次循环应该变化的字节数值(是当前字节所对应的数组长度不停重复变化)
            for (int j = 0; j < remainder; j++) {
                byte rawByte = buffer.get(j);
                byte tmp = (byte) (rawByte ^ j);
                buffer.put(j, tmp);
            }
            buffer.force();
            buffer.clear();

            channel.close();
            raf.close();

            // Integer division reports whole seconds, so any run under one second logs 0s.
            Log.d("加密用时：", (System.currentTimeMillis() - startTime) / 1000 + "s");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解密
     *
     * @param inputPath
     * @return
     */
    private boolean decrypt(String inputPath) {
        try {
            long startTime = System.currentTimeMillis();

            long totalLength, multiples, remainder;
            MappedByteBuffer buffer;
            // 打开文件
            File f = new File(inputPath);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            totalLength = raf.length();
            FileChannel channel = raf.getChannel();
            // 计算映射次数与每次可映射大小
            multiples = totalLength / CIPHER_BUFFER_LENGTH;
            remainder = totalLength % CIPHER_BUFFER_LENGTH;
            // 映射最大可映射大小(CIPHER_BUFFER_LENGTH)
            for (int i = 0; i < multiples; i++) {
                buffer = channel.map(MapMode.READ_WRITE, (long) CIPHER_BUFFER_LENGTH * i, CIPHER_BUFFER_LENGTH);
                // 解密每次循环应该变化的字节数值(是当前字节所对应的数组长度不停重复变化)
                for (int j = 0; j < CIPHER_BUFFER_LENGTH; j++) {
                    // Same step as in encryption; XOR-ing with the same key a second time cancels
                    // it and restores each byte.
                    byte rawByte = buffer.get(j);
                    byte tmp = (byte) (rawByte ^ j);
                    buffer.put(j, tmp);
                }
                buffer.force();
                buffer.clear();
            }
            // 映射剩余可映射大小(不大于CIPHER_BUFFER_LENGTH)
            buffer = channel.map(MapMode.READ_WRITE, CIPHER_BUFFER_LENGTH * multiples, remainder);
            // 解密每次循环应该变化的字节数值(是当前字节所对应的数组长度不停重复变化)
            for (int j = 0; j < remainder; j++) {
                byte rawByte = buffer.get(j);
                byte tmp = (byte) (rawByte ^ j);
                buffer.put(j, tmp);
            }
            buffer.force();
            buffer.clear();

            channel.close();
            raf.close();

            Log.d("解密用时：", (System.currentTimeMillis() - startTime) / 1000 + "s");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
