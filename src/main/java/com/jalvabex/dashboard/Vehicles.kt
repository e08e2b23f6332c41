/*
 * The Vehicles object backs a cascading vehicle picker: a list of makes, the models of one make,
 * the variants of one model, and a descending list of model years. Raw data sits in SOURCE, one
 * Source per make. On first use the models text is parsed into catalogue (make to model to own
 * variants) and the defaults text into defaults (make to variants). MAKES, models and variants
 * read only those two parsed maps, so no setup call is needed. years uses neither map and works
 * only from the year the caller passes in. Every lookup is an exact, case-sensitive string match,
 * and every returned list is sorted, so the order in SOURCE never reaches callers.
 */
package com.jalvabex.dashboard

/**
 * Make → Model → Variant cascading catalogue, with years from the newest down to 2000.
 *
 * Each model may have its own set of variants; a model without one falls back to the make's
 * default set.
 */
object Vehicles {

    /** The "no variant" entry. */
    const val NO_VARIANT = "—"

    /** The earliest model year in the list of years. */
    const val EARLIEST_YEAR = 2000

    /** The makes, in alphabetical order. */
    val MAKES: List<String> by lazy {
        // Computed once on first read, which also forces catalogue to be built. Sorting uses
        // natural String order, so the result does not depend on the order of entries in SOURCE.
        // Because associate keeps one entry per key, a make listed twice in SOURCE would appear
        // here only once.
        catalogue.keys.sorted()
    }

    /** A make's models; an unknown make → empty. */
    fun models(make: String): List<String> =
        catalogue[make]?.keys?.sorted() ?: emptyList()

    /** A model's variants; an empty model or one without its own set → the make's default set.
     *  An unknown make → empty. */
    fun variants(make: String, model: String): List<String> {
        // An unknown make returns empty straight away, without consulting defaults. Both maps are
        // keyed by the same make names, so a make missing from catalogue has no defaults to fall
        // back on anyway.
        val byModel = catalogue[make] ?: return emptyList()
        // A model missing from a known make is treated the same as a model with no own set. Both
        // give an empty list here, so a misspelled model such as variants("Audi", "Z9") receives
        // Audi's defaults instead of an empty result, just as variants("Audi", "A4") does.
        val scoped = byModel[model].orEmpty()
        // A model's own set fully replaces the defaults rather than being merged with them.
        // distinct removes only exact duplicates and sorting goes by character code, so case
        // variants survive and capitals come first. For example, Kia Carnival
        // "S,Si,SI,SLi,Platinum,GT-Line,EX,LS" becomes EX, GT-Line, LS, Platinum, S, SI, SLi, Si.
        // "SI" sorts before "SLi" because 'I' is less than 'L', and both sort before "Si" because
        // capitals precede lowercase.
        return scoped.ifEmpty { defaults[make].orEmpty() }
            .distinct().sorted()
    }

    /** Years from the current year + 1 down to [EARLIEST_YEAR], newest first. */
    fun years(currentYear: Int): List<String> {
        // The range is clamped so it always contains at least EARLIEST_YEAR. A currentYear of 1990
        // gives newest = 2000 and the single entry "2000". Int.MAX_VALUE + 1 wraps to
        // Int.MIN_VALUE, which also clamps to a list holding only "2000". A currentYear of 2010
        // gives newest = 2011.
        val newest = maxOf(currentYear + 1, EARLIEST_YEAR)
        // downTo includes both ends and steps by minus one, so newest 2011 yields "2011", "2010" …
        // "2000", twelve strings, newest first.
        return (newest downTo EARLIEST_YEAR).map(Int::toString)
    }

    // -------------------------------------------------------------------
    // Catalogue data
    // -------------------------------------------------------------------

    private class Source(
        val make: String,
        /** The make's default variants, comma-separated. */
        val defaults: String,
        /** One line per model: "Name" (none of its own) or "Name|Own1,Own2". */
        val models: String,
    )

    /**
     * Each Source holds one make, a comma-separated defaults list, and a raw multi-line models
     * block. In that block, the text before the first '|' on a line is the model name and the text
     * after it is that model's own comma-separated variants. SOURCE is a plain initializer, while
     * MAKES above it, catalogue and defaults are all lazy. The lazy properties are therefore read
     * only after SOURCE exists. If MAKES were given a plain initializer, it would run before
     * SOURCE and before the catalogue delegate is set, and would fail. Make names here are the
     * exact keys callers must pass to models and variants.
     */
    private val SOURCE = listOf(
        Source(
            make = "Audi",
            defaults = "30 TFSI,35 TFSI,40 TFSI,45 TFSI,55 TFSI,30 TDI,35 TDI,40 TDI,45 TDI,50 TDI,Ambition,Attraction,Avant,Black Edition,Cabriolet,quattro,S line,Sport,Sportback",
            models = """
            A1
            A3
            A4
            A5
            A6
            A7
            A8
            Q2
            Q3
            Q4 e-tron
            Q5
            Q7
            Q8
            Q8 e-tron
            R8|V8,V10,V10 plus,V10 performance,Spyder,quattro,RWS
            RS3|Sportback,Sedan,Carbon Edition
            RS4|Avant,Sedan,Carbon Edition
            RS5|Coupe,Sportback,Carbon Edition
            RS6|Avant,Performance
            RS7|Sportback,Performance
            RS Q3|Sportback,Performance
            RS Q8|Base,Performance
            S1|Base,Sportback
            S3|Sedan,Sportback,Cabriolet
            S4|Sedan,Avant
            S5|Coupe,Sportback,Cabriolet
            S6|Sedan,Avant
            S7|Sportback
            S8|Base,plus
            SQ5|TFSI,TDI,Sportback
            SQ7|TFSI,TDI
            SQ8|TFSI,TDI
            TT|Base,S line,Coupe,Roadster,quattro
            TT RS|Coupe,Roadster
            TTS|Coupe,Roadster
            e-tron|50 quattro,55 quattro,S,Sportback
            e-tron GT|Base,RS
            """,
        ),
        Source(
            make = "BMW",
            defaults = "sDrive,xDrive,M Sport,Luxury Line,Sport Line,Modern Line,Competition,Coupe,Convertible,Touring,Gran Coupe,Gran Turismo,Individual",
            models = """
            1 Series|116i,118i,118d,120i,120d,125i,130i,135i,M135i,M140i,M Sport,Sport Line,Urban Line
            2 Series|218i,218d,220i,220d,228i,230i,M235i,M240i,Active Tourer,Gran Coupe,Gran Tourer,M Sport
            3 Series|316i,318i,318d,320i,320d,320e,323i,325i,328i,330i,330e,330d,335i,340i,M340i,M Sport,Luxury Line,Sport Line,Touring,Gran Turismo
            4 Series|420i,420d,428i,430i,435i,440i,M440i,Coupe,Convertible,Gran Coupe,M Sport
            5 Series|520i,520d,523i,525i,528i,530i,530e,530d,535i,540i,550i,M550i,M Sport,Luxury Line,Touring,Gran Turismo
            6 Series|630i,635d,640i,645Ci,650i,Coupe,Convertible,Gran Coupe,Gran Turismo
            7 Series|730d,735i,740i,740e,745i,750i,760i,L,M Sport,Individual
            8 Series|840i,M850i,Coupe,Convertible,Gran Coupe
            i3|60 Ah,94 Ah,120 Ah,REx,s
            i4|eDrive35,eDrive40,M50
            i5|eDrive40,M60
            i7|xDrive60,M70
            i8|Coupe,Roadster
            iX|xDrive40,xDrive50,M60
            iX1|eDrive20,xDrive30
            iX2|eDrive20,xDrive30
            iX3|Inspiring,Impressive,M Sport
            M2|Base,Competition,CS
            M3|Base,Competition,CS,CSL,GTS,Touring
            M4|Base,Competition,CS,CSL,GTS,Convertible
            M5|Base,Competition,CS
            M6|Coupe,Convertible,Gran Coupe
            M8|Base,Competition,Coupe,Convertible,Gran Coupe
            X1|sDrive18i,sDrive18d,sDrive20i,xDrive20d,xDrive25i,xDrive25d,M35i,M Sport
            X2|sDrive18i,sDrive20i,xDrive20d,xDrive25i,M35i,M Sport
            X3|xDrive20i,xDrive20d,xDrive30i,xDrive30d,xDrive30e,M40i,M Sport,X3 M
            X4|xDrive20i,xDrive20d,xDrive30i,xDrive30d,M40i,X4 M
            X5|sDrive25d,xDrive30d,xDrive40i,xDrive40d,xDrive45e,xDrive50i,M50i,X5 M
            X6|xDrive30d,xDrive40i,xDrive50i,M50i,X6 M
            X7|xDrive30d,xDrive40i,M50i,M60i
            XM|Base,Label Red
            Z3|1.9,2.0,2.2i,2.8,3.0i,M Roadster,M Coupe
            Z4|sDrive20i,sDrive23i,sDrive28i,sDrive30i,sDrive35i,M40i,Roadster,Coupe
            Z8|Base
            """,
        ),
        Source(
            make = "Ford",
            defaults = "Ambiente,CL,Ghia,LX,Sport,ST,ST-Line,Titanium,Trend,XL,XLS,XLT,Zetec",
            models = """
            Cougar|Base,V6
            Courier|GL,XL,XLX,XLT,Crew Cab
            Econovan|Base,Maxi
            Endura|Trend,ST-Line,Titanium
            Escape|Ambiente,Trend,ST-Line,Titanium,XLS,XLT,ZetecC
            Everest|Ambiente,Trend,Sport,Titanium,Platinum,Wildtrak
            Explorer|XLS,XLT,Limited
            F-150|XLT,Lariat,Platinum,Raptor
            Fairlane|Ghia,G8,LTD,Sportsman
            Fairmont|Base,Ghia
            Falcon|XT,Futura,Forte,Fairmont,Fairmont Ghia,XR6,XR6 Turbo,XR8,G6,G6 Limited Edition,G6E,G6E Turbo,GT,GT-P,Ute XL,Ute XLS,Ute XR6,Ute XR8
            Festiva|GLXi,Trio
            Fiesta|CL,LX,Zetec,Ambiente,Trend,Sport,ST,ST-Line,Titanium
            Focus|CL,LX,Zetec,Ghia,Ambiente,Trend,Sport,Titanium,ST,RS,Active
            Ka|Base,Trio
            Kuga|Ambiente,Trend,Titanium,ST-Line
            Laser|LXi,GLXi,Ghia,SR2
            LTD|Base
            Mondeo|LX,Zetec,Ghia,Ambiente,Trend,Titanium,ST-Line
            Mustang|GT,GT Fastback,GT Convertible,EcoBoost,Mach 1,Bullitt,Dark Horse,Shelby GT350
            Puma|Base,ST-Line,ST-Line V,ST
            Ranger|XL,XLS,XLT,Sport,Wildtrak,Wildtrak X,Platinum,Raptor,FX4,FX4 Max,Tremor
            Territory|TX,TS,Titanium,Ghia,SY,SZ
            Transit|Base,Custom,Jumbo,Sport
            Transit Custom|Base,Sport,Trend
            """,
        ),
        Source(
            make = "Holden",
            defaults = "Base,CD,CDX,Equipe,Executive,LS,LS-X,LT,LTZ,LZ,RS,RS-V,S,SRi,VXR",
            models = """
            Acadia|LT,LTZ,LTZ-V
            Adventra|CX6,CX8,LX6,LX8,SX6
            Astra|City,CD,CDX,Equipe,SRi,SRi Turbo,R,RS,RS-V,GTC,VXR,Sport
            Barina|Base,CD,CDX,Equipe,SRi,X,RS,LS,LT
            Barina Spark|CD,CDX
            Calais|Base,V,V-Series,Director
            Caprice|Base,V,Special Edition
            Captiva|SX,CX,LX,LT,LTZ,5,7,Active
            Colorado|LX,LT,LTZ,LS,LS-X,Z71,Storm,Trailblazer
            Colorado 7|LT,LTZ
            Combo|Base,Van
            Commodore|Executive,Acclaim,Berlina,Calais,Equipe,Lumina,Omega,Evoke,SV6,SV8,SS,SS-V,SS-V Redline,S,LT,RS,RS-V,VXR,Storm,Thunder,Z-Series,International,60th Anniversary,Motorsport Edition,Director,Magnum
            Crewman|S,SS,Cross6,Cross8,VXR
            Cruze|CD,CDX,SRi,SRi-V,Equipe,Z-Series
            Epica|CDX,CDXi
            Equinox|LS,LS+,LT,LTZ,LTZ-V
            Frontera|Base,Limited
            Insignia|VXR,Grand Sport
            Jackaroo|SE,Monterey
            Malibu|CD,CDX
            Monaro|CV6,CV8,CV8-Z,VXR
            One Tonner|Base,S,Cross6,Cross8
            Rodeo|DX,LX,LT,LTZ
            Statesman|Base,International,V6,V8
            Trailblazer|LT,LTZ,Z71,Storm
            Trax|LS,LTZ,Active
            Ute|Omega,SV6,SS,SS-V,SS-V Redline,Storm,Thunder
            Vectra|GL,CD,CDX,Equipe
            Viva|Base,Sedan,Hatch,Wagon
            Zafira|Base,CD,CDX
            """,
        ),
        Source(
            make = "Honda",
            defaults = "GLi,Luxury,LX,RS,Sport,VTi,VTi-L,VTi-LX,VTi-S,VTi-X,Vi",
            models = """
            Accord|VTi,VTi-L,VTi-LX,V6,V6-L,Sport Hybrid,e:HEV LX,e:HEV RS
            Accord Euro|Base,Luxury,Luxury Navi
            City|VTi,VTi-L
            Civic|GLi,VTi,VTi-L,VTi-LX,VTi-S,Sport,RS,Type R,Type S,Si,e:HEV L,e:HEV LX
            CR-V|VTi,VTi-S,VTi-L,VTi-L7,VTi-LX,VTi-X,Sport,Luxury,e:HEV RS
            CR-Z|Sport,Luxury
            HR-V|VTi,VTi-S,VTi-L,VTi-LX,VTi-X,e:HEV L
            Insight|Base,VTi-L
            Integra|Type R,Type S,Luxury
            Jazz|GLi,VTi,VTi-S,VTi-L,Vibe,Vibe-S,e:HEV Luxe
            Legend|Base,Luxury
            MDX|Base,Luxury
            NSX|Base,Type S
            Odyssey|Base,Luxury,VTi,VTi-L
            Prelude|Base,VTi-R
            S2000|Base,GT
            ZR-V|VTi X,VTi L,VTi LX,e:HEV LX
            """,
        ),
        Source(
            make = "Hyundai",
            defaults = "Active,Active X,Elite,Go,GL,GLS,Highlander,N,N Line,Premium,SLX,SR,SR Turbo,SX,Trophy",
            models = """
            Accent|GL,GLS,SX,SR,Active,Sport,Elite
            Coupe|FX,SX,SFX
            Elantra|GL,GLS,SX,Active,Elite,Premium,Sport,N,N Line,Hybrid
            Excel|Base,Sprint
            Genesis|Base,Ultimate
            Getz|GL,SX,S,FX,Sport
            i20|Active,Elite,Premium,N
            i30|SX,SLX,SR,SR Turbo,Active,Elite,Premium,Go,N,N Line,N Performance,Fastback,Tourer
            i40|Active,Elite,Premium,Tourer
            i45|Active,Elite,Premium
            iLoad|Base,Crew,Van
            iMax|Base,Elite
            Ioniq|Elite,Premium,Electric,Hybrid,Plug-in
            Ioniq 5|Dynamiq,Techniq,Epiq,N
            Ioniq 6|Dynamiq,Techniq,Epiq
            Kona|Go,Active,Elite,Highlander,N Line,N,Electric,Hybrid
            Palisade|Base,Elite,Highlander,Calligraphy
            Santa Fe|GL,SLX,Elite,Highlander,Active,Active X,Calligraphy
            Sonata|Elite,Premium,Active,N Line
            Staria|Base,Elite,Highlander,Load
            Terracan|Base,Highlander
            Trajet|GL,GLS
            Tucson|City,Elite,Highlander,Active,Active X,N Line
            Veloster|Base,SR,SR Turbo,Street Turbo,N
            Venue|Base,Active,Elite
            """,
        ),
        Source(
            make = "Jeep",
            defaults = "80th Anniversary,Blackhawk,Freedom,Laredo,Limited,Longitude,Night Eagle,Overland,S-Limited,Sport,Summit,Trailhawk,Willys",
            models = """
            Avenger|Longitude,Altitude,Summit
            Cherokee|Sport,Longitude,Limited,Trailhawk,Night Eagle,S-Limited
            Commander|Base,Limited
            Compass|Sport,Longitude,Limited,Trailhawk,Night Eagle,S-Limited
            Gladiator|Sport S,Overland,Rubicon,Night Eagle
            Grand Cherokee|Laredo,Night Eagle,Limited,Overland,Summit,Summit Reserve,Trailhawk,Trackhawk,SRT,SRT8,4xe
            Grand Cherokee L|Night Eagle,Limited,Overland,Summit Reserve
            Patriot|Sport,Limited,Blackhawk
            Renegade|Sport,Longitude,Limited,Trailhawk,S-Limited,Night Eagle
            Wrangler|Sport,Sport S,Overland,Rubicon,Rubicon 392,Unlimited Sport,Unlimited Overland,Unlimited Rubicon,Night Eagle,Willys
            """,
        ),
        Source(
            make = "Kia",
            defaults = "EX,GT,GT-Line,Limited,LX,Platinum,Premium,S,Si,SLi,Sport,Sport+,SX,SX+",
            models = """
            Carens|Base,LS
            Carnival|S,Si,SI,SLi,Platinum,GT-Line,EX,LS
            Cerato|S,Si,Sport,Sport+,SLi,GT,GT-Line,EX,Koup
            Credos|GLX,SLX
            EV5|Air,Earth,GT-Line
            EV6|Air,GT-Line,GT
            EV9|Air,Earth,GT-Line
            Grand Carnival|EX,EXE,Premium
            Magentis|EX,EX-L,Platinum
            Niro|S,Sport,GT-Line,Hybrid,Plug-in Hybrid,EV
            Optima|Si,Platinum,GT,GT-Line
            Picanto|S,Si,SI,X-Line,GT,GT-Line
            Pregio|Base,Van
            Rio|S,Si,SLi,Sport,SLS,GT-Line
            Rondo|S,Si,SLi,Platinum
            Seltos|S,Sport,Sport+,GT-Line
            Shuma|GLX,SLX
            Sorento|Si,SLi,Platinum,Sport,GT-Line,S,EX,EX+
            Soul|Base,Si,Plus
            Sportage|S,Si,SX,SLi,SX+,Platinum,GT-Line,EX,LX
            Stinger|200S,330S,GT,GT-Line
            Stonic|S,Sport,GT-Line
            Tasman|S,SX,SX+,X-Line,X-Pro
            """,
        ),
        Source(
            make = "Land Rover",
            defaults = "S,SE,HSE,HSE Luxury,R-Dynamic,Autobiography,TD4,SD4,Si4,D200,D250,P250,P300",
            models = """
            Defender|90,110,130,S,SE,HSE,X,X-Dynamic,V8
            Discovery|Series II,3,4,5,S,SE,HSE,HSE Luxury,TDV6,SDV6,Metropolitan Edition
            Discovery Sport|S,SE,HSE,R-Dynamic,TD4,SD4,Si4,D180,D200,P200,P250
            Freelander|Base,S,SE,HSE
            Freelander 2|TD4,SD4,Si4,S,SE,HSE
            Range Rover|Vogue,Vogue SE,Autobiography,SVAutobiography,TDV6,SDV8,P400,P530
            Range Rover Evoque|Pure,Dynamic,Prestige,S,SE,HSE,R-Dynamic,TD4,SD4,Si4,P250,P300
            Range Rover Sport|S,SE,HSE,HSE Dynamic,Autobiography,SVR,TDV6,SDV6,SDV8,P400
            Range Rover Velar|S,SE,HSE,R-Dynamic,D240,D300,P250,P340,P380
            """,
        ),
        Source(
            make = "Lexus",
            defaults = "Base,Enhancement Pack,F,F Sport,Luxury,Premium,Sports Luxury",
            models = """
            CT|CT200h Luxury,CT200h F Sport,CT200h Sports Luxury
            ES|ES250 Luxury,ES300h Luxury,ES300h F Sport,ES300h Sports Luxury,ES350 Luxury,ES350 Sports Luxury
            GS|GS250,GS300,GS300h,GS350,GS430,GS450h,GS460,F Sport,Sports Luxury
            GS F|Base
            IS|IS200,IS250,IS300,IS300h,IS350,F Sport,Luxury,Sports Luxury
            IS F|Base
            LBX|Luxury,Sports Luxury
            LC|LC500,LC500h,Convertible
            LFA|Base,Nurburgring
            LM|LM350h,LM500h
            LS|LS400,LS430,LS460,LS500,LS500h,LS600hL,F Sport,Sports Luxury
            LX|LX470,LX570,LX600,F Sport,Sports Luxury,Ultra Luxury
            NX|NX200t,NX250,NX300,NX300h,NX350,NX350h,NX450h+,Luxury,F Sport,Sports Luxury
            RC|RC200t,RC300,RC350,F Sport,Luxury,Sports Luxury
            RC F|Base,Track Edition
            RX|RX270,RX300,RX330,RX350,RX350h,RX400h,RX450h,RX500h,Luxury,F Sport,Sports Luxury
            RZ|RZ450e Luxury,RZ450e Sports Luxury
            SC|SC430
            UX|UX200,UX250h,UX300e,Luxury,F Sport,Sports Luxury
            """,
        ),
        Source(
            make = "Mazda",
            defaults = "Classic,Evolve,GT,GT SP,Limited,Luxury,Maxx,Maxx Sport,Neo,Neo Sport,Pure,Sport,Touring",
            models = """
            121|Metro,Shades
            2|Neo,Neo Sport,Maxx,Maxx Sport,Genki,GT,Pure,Evolve
            3|Neo,Neo Sport,Maxx,Maxx Sport,Maxx Sport SP,Touring,SP20,SP23,SP25,SP25 GT,SP25 Astina,Astina,Evolve,Pure,G20,G25,MPS
            6|Limited,Classic,Luxury,Luxury Sports,Touring,Sport,GT,GT SP,Atenza,Diesel,MPS
            323|Astina,Protege,Shades,SP20
            626|Classic,Luxury,Eclipse
            Bravo|DX,SDX,B2600,B4000
            BT-50|XT,XTR,GT,SP,XS,Thunder,Boss
            CX-3|Neo,Neo Sport,Maxx,Maxx Sport,sTouring,Akari,Pure,Evolve,G20 Touring
            CX-30|G20 Pure,G20 Evolve,G20 Touring,G25 Evolve,G25 Touring,G25 Astina,X20 Astina
            CX-5|Maxx,Maxx Sport,Touring,GT,GT SP,Akera,Grand Touring,Sport,Diesel
            CX-60|G40e Evolve,G40e GT,G40e Azami,D50e Evolve,D50e GT,D50e Azami,P50e Azami
            CX-7|Classic,Luxury,Luxury Sports,Diesel Sports
            CX-8|Sport,Touring,Asaki,GT,GT SP
            CX-80|D50e Touring,D50e GT,D50e Azami,P50e Azami
            CX-9|Classic,Luxury,Grand Touring,Sport,Touring,GT,GT SP,Azami
            CX-90|G50e Touring,G50e GT,G50e Azami,D50e Touring,D50e GT,D50e Azami
            MPV|Base,Luxury
            MX-30|G20e Evolve,G20e Astina,E35 Astina
            MX-5|Base,Roadster,Roadster Coupe,GT,GT RS,RF,SP,Limited Edition,Touring
            Premacy|Base,Luxury
            RX-8|Base,Luxury,GT,Spirit R
            Tribute|Classic,Luxury,Limited,Traveller
            """,
        ),
        Source(
            make = "Mitsubishi",
            defaults = "ES,LS,VR,VRX,GSR,Aspire,Exceed,Ralliart,Sport,GLX,GLS",
            models = """
            380|ES,LS,SX,VR-X,GT,Platinum Edition
            ASX|ES,LS,MR,XLS,GSR,Aspire,Exceed,Activ
            Challenger|LS,XLS
            Colt|ES,LS,VR-X,Ralliart,Cabriolet
            Delica|D:5,Chamonix,Spacegear
            Eclipse Cross|ES,LS,Aspire,Exceed,XLS,PHEV
            Express|SWB,LWB,GLX
            Galant|ES,VR-4
            Grandis|LS,VR-X
            i-MiEV|ES
            Lancer|ES,ES Sport,LS,VR,VR-X,GSR,Aspire,Ralliart,Sportback,Activ,Platinum Edition
            Lancer Evolution|VII,VIII,IX,X,GSR,MR,RS,Final Edition
            Magna|Executive,Advance,Sports,VR-X,Solara,LS,Ralliart
            Mirage|ES,LS,GS,Sport,Exceed
            Nimbus|Base,GLX
            Outlander|ES,LS,XLS,VRX,Aspire,Exceed,Activ,PHEV ES,PHEV Aspire,PHEV Exceed
            Pajero|GL,GLX,GLS,VR-X,Exceed,Activ,NS,NT,NW,NX
            Pajero Sport|GLX,GLS,Exceed,GSR
            Triton|GLX,GLX+,GLX-R,GLS,GSR,Exceed,VRX,Sport
            Verada|Ei,Xi,GTV,VR-X
            """,
        ),
        Source(
            make = "Nissan",
            defaults = "DX,N-Sport,N-TREK,Nismo,PRO-4X,RX,SL,ST,ST+,ST-L,ST-X,SX,Ti,Ti-L,Ultimate,Warrior",
            models = """
            350Z|Base,Touring,Track,Roadster,35th Anniversary
            370Z|Base,Nismo,Roadster,50th Anniversary
            Almera|ST,Ti
            Ariya|Engage,Evolve
            Dualis|ST,ST-L,Ti,+2
            Elgrand|Base,Highway Star
            Juke|ST,ST+,ST-L,Ti,N-Sport,Nismo RS
            Leaf|Base,e+
            Maxima|ST-L,Ti,350
            Micra|ST,ST-L,Ti
            Murano|ST,ST-L,Ti,TI
            Navara|DX,RX,ST,ST-X,SL,N-Sport,N-TREK,N-TREK Warrior,PRO-4X,PRO-4X Warrior,ST-X Warrior,Black Edition
            Pathfinder|ST,ST-L,Ti,Ti-L,TI
            Patrol|DX,ST,ST-L,ST-S,Ti,Ti-L,Warrior,Y61,Y62
            Pulsar|ST,ST-L,ST-S,Ti,SSS,Q,N-Sport
            Qashqai|ST,ST+,ST-L,Ti,N-Sport,N-TREK
            Skyline|GT,GT-R,V35,350GT
            Tiida|ST,ST-L,Q,Ti
            X-Trail|ST,ST-L,Ti,TI,TL,N-Sport,N-TREK,e-POWER Ti,e-POWER Ti-L
            Z|Base,Proto Spec,Nismo
            """,
        ),
        Source(
            make = "Subaru",
            defaults = "2.0i,2.0i-L,2.0i-S,2.5i,2.5i-L,2.5i Premium,3.6R,AWD Sport,GT,Hybrid,Limited,Luxury,Premium,RS,RX,S Edition,Sport,Touring,X,XT",
            models = """
            BRZ|Base,S,tS,Coupe
            Crosstrek|2.0L,2.0R,2.0S,Hybrid L,Hybrid S
            Forester|X,XS,XT,2.0i,2.0i-L,2.0i-S,2.5i,2.5i-L,2.5i Premium,2.5i-S,S Edition,Sport,Hybrid L,Hybrid S,Wilderness
            Impreza|R,RS,RX,RV,2.0i,2.0i-L,2.0i-S,2.0i Premium,G4,Hatch,Sedan
            Levorg|GT,GT-S,2.0 GT,1.6 GT
            Liberty|Heritage,GX,Safety Pack,2.5i,2.5i Premium,3.0R,3.6R,GT,GT spec.B,Exiga
            Outback|Base,Premium,Luxury,2.0D,2.5i,2.5i Premium,3.6R,AWD Sport,Touring,Wilderness,XT
            Solterra|AWD,Touring
            Tribeca|Base,Premium,Premium Pack
            WRX|Base,Premium,STI,STI spec.R,RS,Club Spec,tS,GT,Sportswagon,RA-R
            WRX STI|Base,spec.R,Premium,Club Spec,S-Edition,Final Edition
            XV|2.0i,2.0i-L,2.0i-S,2.0i Premium,Hybrid L,Hybrid S
            """,
        ),
        Source(
            make = "Toyota",
            defaults = "Altise,Ascent,Ascent Sport,Conquest,Cruiser,Edge,GR Sport,GX,GXL,Grande,Kakadu,Koba,Presara,Rogue,Rugged,Rugged X,SR,SR5,SX,Sahara,Sportivo,Touring,Ultima,VX,Workmate,ZR",
            models = """
            86|GT,GTS,Blackline,Shooting Brake
            Alphard|240G,240S,350G,350S,G,S,SC,Executive Lounge,Hybrid
            Aurion|AT-X,Prodigy,Presara,Sportivo SX6,Sportivo ZR6,Touring
            Avalon|Conquest,CSX,Grande,Sorrento,VXi
            bZ4X|Base,AWD
            C-HR|Base,Koba,GR Sport,GXL
            Camry|Altise,Ateva,Azura,Sportivo,Touring,Grande,Ascent,Ascent Sport,SX,SL,RZ,Hybrid H,Hybrid HL
            Coaster|Deluxe,GX
            Corolla|Ascent,Ascent Sport,Conquest,Levin SX,Levin ZR,SX,ZR,Ultima,Sportivo,Hybrid,GR Sport
            Corolla Cross|GX,GXL,Atmos
            Echo|Base,Sportivo
            FJ Cruiser|Base,GXL
            Fortuner|GX,GXL,Crusade
            GR86|GT,GTS
            GR Corolla|GTS,Morizo Edition
            GR Supra|GT,GTS
            GR Yaris|GR,Rallye,GR Four
            Granvia|Base,VX
            HiAce|LWB,SLWB,Commuter,Crew Van
            HiLux|Workmate,SR,SR5,Rogue,Rugged,Rugged X,GR Sport,SR5+,Base
            Kluger|CV,CVX,Grande,KX-R,KX-S,GX,GXL,Black Edition
            LandCruiser|GX,GXL,VX,Sahara,Sahara ZX,Standard,Workmate,LC70,LC79,LC200,LC300,GR Sport
            LandCruiser Prado|GX,GXL,VX,Kakadu,Altitude
            MR2|Base,Spyder
            Prius|Base,i-Tech,Hybrid
            Prius C|Base,i-Tech
            Prius V|Base,i-Tech
            RAV4|CV,CV Sport,Cruiser,Cruiser L,Edge,GX,GXL,Altitude,XSE,Hybrid GX,Hybrid GXL,Hybrid Cruiser
            Rukus|Build 1,Build 2,Build 3
            Supra|RZ,SZ,GT,GTS
            Tarago|GLi,GLX,GLX-S,Ultima,Base
            Vellfire|2.4Z,3.5Z,2.4V,3.5V,X,Z,Z G Edition,V L Edition,Golden Eyes,Hybrid
            Yaris|YR,YRS,YRX,Ascent,Ascent Sport,SX,ZR,Rush,Edge
            Yaris Cross|GX,GXL,Urban,Hybrid
            """,
        ),
        Source(
            make = "Volkswagen",
            defaults = "110TSI,132TSI,140TDI,162TSI,170TDI,206TSI,Alltrack,Comfortline,Core,Elegance,GTD,GTI,Highline,Life,R,R-Line,Sportline,Style,TDI,TSI,Trendline,Wolfsburg Edition",
            models = """
            Amarok|Core,Life,Style,PanAmericana,Aventura,TDI400,TDI420,TDI550,Highline,Ultimate,W580
            Arteon|140TSI,206TSI,R-Line,Shooting Brake
            Beetle|Base,Cabriolet,Fender Edition,Sport
            Bora|Base,V5,V6 4Motion
            Caddy|Base,Maxi,Life,TSI220,TDI250
            California|Beach,Ocean
            Caravelle|Base,Trendline,Comfortline
            CC|125TDI,V6 FSI,R-Line
            Crafter|Base,Runner,TDI340,TDI410
            Eos|147TSI,155TSI,Base
            Golf|Trendline,Comfortline,Highline,GTI,GTI Performance,GTD,R,R-Line,Alltrack,Wagon,Cabriolet,90TSI,110TSI,132TSI,Life,Style,GTI Clubsport
            ID.4|Pro,Pro Performance
            ID.5|Pro,GTX
            ID. Buzz|Pro,GTX,Cargo
            Jetta|118TSI,147TSI,Comfortline,Highline,Trendline
            Multivan|Comfortline,Highline,Executive,TDI340
            Passat|125TDI,132TSI,140TDI,206TSI,Alltrack,Comfortline,Highline,R-Line,Wagon,CC
            Polo|Base,Trendline,Comfortline,GTI,Style,Life,66TSI,70TSI,77TSI,85TSI
            Scirocco|R,Base
            T-Cross|85TSI Life,85TSI Style,Base
            T-Roc|110TSI Style,140TSI Sport,R,Base
            Tiguan|103TDI,110TSI,132TSI,140TDI,162TSI,Comfortline,Highline,Trendline,R-Line,R,Life,Elegance,Allspace
            Tiguan Allspace|110TSI,132TSI,140TDI,162TSI,Comfortline,Highline,R-Line
            Touareg|V6 TDI,V8 TDI,V6 FSI,R50,R-Line,Launch Edition,Adventure
            Transporter|TDI250,TDI340,TDI400,Runner,Sportline
            Up!|Base,Move,High
            """,
        ),
        Source(
            make = "Volvo",
            defaults = "B5,B6,Core,Cross Country,D4,D5,Inscription,Kinetic,Momentum,Plus,Polestar Engineered,R-Design,Recharge,S,SE,T5,T6,T8,Ultimate,Ultra",
            models = """
            C30|S,SE,T5,R-Design,D4
            C40|Recharge Plus,Recharge Ultimate,Recharge Twin
            C70|T5,D5,S,SE,Convertible
            EX30|Core,Plus,Ultra,Twin Motor Performance
            EX90|Plus,Ultra,Twin Motor
            S40|S,SE,T5,D5,R-Design,Kinetic,Base
            S60|T4,T5,T6,T8,D4,D5,R-Design,Momentum,Inscription,Polestar Engineered,Recharge
            S70|Base,T5
            S80|2.5T,3.2,T6,D5,Executive,Base
            S90|T5,T6,T8,D4,D5,Momentum,Inscription,Recharge,Ultimate
            V40|T4,T5,D4,Kinetic,Momentum,Inscription,R-Design,Cross Country
            V50|T5,D5,S,SE,R-Design
            V60|T5,T6,T8,D4,D5,Momentum,Inscription,Cross Country,Polestar Engineered,Recharge
            V70|2.5T,T5,D5,R,Base
            V90|D5,T6,Cross Country,Inscription,Ultimate
            XC40|T4,T5,B4,B5,Momentum,Inscription,R-Design,Recharge Pure Electric,Plus,Ultimate
            XC60|T5,T6,T8,D4,D5,B5,B6,Momentum,Inscription,R-Design,Polestar Engineered,Recharge,Plus,Ultimate
            XC70|D5,T6,Cross Country,Base
            XC90|T5,T6,T8,D5,B5,B6,Momentum,Inscription,R-Design,Recharge,Excellence,Plus,Ultimate
            """,
        ),
    )

    /**
     * Maps each make to its models, and each model to its own variant list, which is empty when
     * the line has no '|'. An empty list is the signal that variants uses to switch to the make's
     * defaults. linkedMapOf keeps the order of lines, but models and variants sort on output, so
     * that order is not visible to callers.
     */
    private val catalogue: Map<String, Map<String, List<String>>> by lazy {
        // associate builds one pair per Source; if two Sources shared a make, the later one would
        // replace the earlier. trimIndent removes the common leading whitespace of the raw block.
        // The per-line trim then strips any remaining spaces. The empty-line filter drops blank
        // lines such as the ones after the opening and before the closing triple quotes, so they
        // never become models with empty names.
        SOURCE.associate { src ->
            val byModel = linkedMapOf<String, List<String>>()
            // One line per model; a line without '|' is a model that uses only the default set
            src.models.trimIndent().lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { line ->
                    val bar = line.indexOf('|')
                    // No '|' means the whole trimmed line is the model name. For example, "Q5" is
                    // stored with an empty list, so variants("Audi", "Q5") returns Audi's
                    // defaults.
                    if (bar < 0) {
                        // A model that appears on two lines keeps only the value from the last
                        // one, because each line assigns into the same map key.
                        byModel[line] = emptyList()
                    } else {
                        // Only the first '|' splits the line, so any further '|' would stay inside
                        // the variant text. The name is not trimmed again, so a space written
                        // before the '|' would become part of the key and break exact lookups. For
                        // example, "RS6|Avant,Performance" stores key "RS6" with [Avant,
                        // Performance]. A line such as "RS6|" or "RS6|,," gives an empty list and
                        // therefore falls back to the defaults, like a line without a bar.
                        byModel[line.substring(0, bar)] =
                            split(line.substring(bar + 1))
                    }
                }
            // The inner map is built fresh for each Source, so models of one make never leak into
            // another. The same model name under two makes, such as "Coupe" or "Z", stays
            // separate.
            src.make to byModel
        }
    }

    /**
     * Maps each make to the variant list used for its models that have no own set. Duplicates are
     * kept here and removed later by distinct in variants. An empty defaults string would give an
     * empty list, and models without their own variants would then return nothing.
     */
    private val defaults: Map<String, List<String>> by lazy {
        // Each make's defaults string is parsed with split, the same function used for own-variant
        // lists, so both sources are cleaned by the same rules.
        SOURCE.associate { it.make to split(it.defaults) }
    }

    /**
     * Splits only on commas, then trims each piece and drops empty ones. For example, "a, b,,c "
     * gives [a, b, c], and " , " gives an empty list. Spaces inside a name, as in "Black Edition"
     * or "V10 plus", are kept. Case is not changed, and duplicates are left for variants to
     * remove.
     */
    private fun split(csv: String): List<String> =
        csv.split(',').map(String::trim).filter(String::isNotEmpty)
}
