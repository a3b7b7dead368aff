package cld.android.downloader;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class id {
        public static final int bottom=0x7f050002;
        public static final int cancle_download_button=0x7f050003;
        public static final int details_textview=0x7f050007;
        public static final int program_detail=0x7f050001;
        public static final int progress_horizontal=0x7f050005;
        public static final int progress_textview=0x7f050006;
        public static final int start_download_button=0x7f050004;
        public static final int top=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
