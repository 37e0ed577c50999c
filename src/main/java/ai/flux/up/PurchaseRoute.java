/*
 * Builds bot start commands for buying a subscription tier for some months or an extra limit pack.
 * Bad input throws IllegalArgumentException before any string is built.
 */
package ai.flux.up;

final class PurchaseRoute {
    static String plan(String tier, int months) {
        // The tier pattern allows no underscore, so the separators stay unambiguous; plan("pro",
        // 3) gives "/start buy_pro_3".
        if (tier == null || !tier.matches("[a-z0-9]{1,32}") || months < 1 || months > 24) {
            throw new IllegalArgumentException("Некорректный тариф или срок");
        }
        return "/start buy_" + tier + "_" + months;
    }
    static String limits(String pack, int count) {
        if (!"requests".equals(pack) && !"images".equals(pack) && !"gpt6".equals(pack)) {
            throw new IllegalArgumentException("Неизвестный пакет");
        }
        if (count < 1 || count > 1_000_000) {
            throw new IllegalArgumentException("Некорректный размер пакета");
        }
        return "/start buy_limits_" + pack + "_" + count;
    }
}
