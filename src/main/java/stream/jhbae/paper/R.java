package stream.jhbae.paper;

public final class R {

    private R() {}

    public static final class color {
        private color() {
        }

        public static int bg = 0x7f010000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_JHPaper = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }
}
