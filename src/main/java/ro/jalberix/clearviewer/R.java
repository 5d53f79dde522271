package ro.jalberix.clearviewer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_fundal = 0x7f040006;
        public static int ic_notificare = 0x7f040007;
        public static int ic_sigla = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int accesibilitate_descriere = 0x7f090000;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}

        public static int accesibilitate = 0x7f0c0000;
    }
}
