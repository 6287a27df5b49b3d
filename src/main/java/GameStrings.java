/**
 * Holds shared constant tables as interface fields: an eight-entry integer colour palette,
 * two-option label pairs, action labels with hint texts matched by index, element names, tip
 * texts, map names, and byte tables of node links and tiers. Nothing here changes at run time, and
 * related tables line up only by array position.
 */
public interface GameStrings {
	int[] colorPalette = new int[]{
			3674113,
			3635712,
			16711680,
			27839,
			255,
			65535,
			16777215,
			0
	};
	
	String[] replaceUnequipLabels = {"替换", "卸下"};
	String[] useDiscardLabels = {"使用", "丢弃"};
	String[] buyOrSellLabels = {"买入", "卖出"};
	String[] titleLabels = {"前尘忆梦", "初涉江湖"};
	String[] yesNoLabels = {"是", "否"};
	String[] actionLabels = {"获取进化丹", "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "道具商场"};

	String[] actionHintsA = {
			"得到精灵进化丹一个。",
			"获取金钱2000。",
			"全部角色提升等级三级。",
			"获取后战斗经验获得双倍。",
			"解除等级45级的上限。",
			"进入购买商品。"
	};
	
	/**
	 * Repeats the six hints of actionHintsA and adds a seventh, so it is one entry longer than
	 * actionLabels and shortActionLabels.
	 */
	String[] actionHintsB = {
			"得到精灵进化丹一个。",
			"获取金钱2000。",
			"全部角色提升等级三级。",
			"获取后战斗经验获得双倍。",
			"解除等级45级的上限。",
			"进入购买商品。",
			"付费，可以继续剧情。"
	};
	
	String[] shortActionLabels = {"获取进化丹", "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "进入道具商场"};
	
	String[] actionHintsC = {
			"得到精灵进化丹一个。",
			"获取金钱2000。",
			"全部角色提升等级三级。",
			"获取后战斗经验获得双倍。",
			"解除等级45级的上限。",
			"进入购买商品。"
	};
	
	byte[] levelSteps = {1, 2, 3, 4, 5};
	
	String[] elementNames = {"火", "土", "水"};
	
	/**
	 * Has fourteen rows, as many as mapNames. A {-1} row lists no index, and other rows list
	 * indices into this same table.
	 */
	byte[][] nodeAdjacency = {
			{-1},
			{-1},
			{-1},
			{0},
			{2, 4},
			{0, 1},
			{-1},
			{5, 6},
			{8, 9},
			{7},
			{8},
			{10},
			{10},
			{3, 5}
	};
	
	/**
	 * The two tier tables differ in length: twelve entries here and eleven in nodeTierB.
	 */
	byte[] nodeTierA = {13, 9, 14, 15, 13, 14, 12, 12, 13, 12, 14, 12};
	byte[] nodeTierB = {21, 13, 21, 25, 21, 23, 20, 20, 22, 20, 18};
	
	String[] tipTexts = {
			"游戏中可以去学习阵法，阵法可以提升你的战斗能力。",
			"战斗速度很关键，不要到最后才想起来给自己治疗啊。",
			"四处转转吧，也许你能搜刮到中意的物品。",
			"阵法是具有等级的，选择中意的阵法去战斗，会对你很有好处的。",
			"全新的投掷物品设计，可以帮助你轻易的解决敌人。",
			"有些敌人很强的，要多加小心。",
			"如果你迷路了，看看任务提示去。",
			"各地的特产是不一样的，多去商人那里看看。"
	};
	
	String[] mapNames = {
			"世界地图",
			"家",
			"扬州",
			"扬州城外",
			"道路",
			"道路",
			"临安",
			"道路",
			"监狱外",
			"野猪林",
			"道路",
			"树林",
			"风波亭",
			"临安城外"
	};
}
