package com.zalveno.ztteacher.activity;

/**
 * 预览编辑中的第 ID 个图片/视频封面：PhotoActivity under the name the edit screens start
 * (BitmapUtil.bitmaps and thumbnails are one list).
 */
public class PreViewActivity extends PhotoActivity {
}
