package ad.elo.androidsdk.internal

/** Kind of offer an ad makes; matched by exact entry name (see [LenientOfferTypeAdapter]). */
public enum class OfferType {
    Product,

    Service,
}
