package com.galtaria.lideres;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034207;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class id {
        private id() {}

        public static int botao_tentar_novamente = 2131230806;
        public static int swipe_refresh = 2131231108;
        public static int tela_erro = 2131231123;
        public static int webview = 2131231171;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int erro_botao = 2131689519;
        public static int erro_mensagem = 2131689520;
        public static int erro_titulo = 2131689521;
        public static int url_sistema = 2131689642;
    }

    public static final class style {
        private style() {}

        public static int Theme_GaltaRiaLideres = 2131755636;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
