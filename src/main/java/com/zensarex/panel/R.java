package com.zensarex.panel;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_barra = 0x7f040000;
        public static int ic_centro = 0x7f040007;
        public static int ic_launcher_fondo = 0x7f040008;
        public static int ic_launcher_frente = 0x7f040009;
        public static int ic_rueda_albaran = 0x7f04000a;
        public static int ic_rueda_clientes = 0x7f04000b;
        public static int ic_rueda_doc = 0x7f04000c;
        public static int ic_rueda_gastos = 0x7f04000d;
        public static int ic_rueda_informes = 0x7f04000e;
        public static int ic_rueda_mas = 0x7f04000f;
        public static int ic_rueda_proveedores = 0x7f040010;
        public static int logo_app = 0x7f040011;

        private drawable() {
        }
    }

    public static final class xml {
        public static int archivos = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Panel = 0x7f0a0005;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }
}
