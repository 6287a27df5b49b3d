public class Task {

	public byte id;
	public byte kind;
	String title;
	String description;

	Task(byte id, byte kind, String title, String desc) {
		System.out.println("新建任务：" + id + title);
		this.id = id;
		this.kind = kind;
		this.title = title;
		this.description = desc;		
	}
	
	/**
	 * A linear search of GameCore.dialogues. Returns the first task with a matching id, or null if there
	 * is none.
	 */
	static Task findById(byte id) {
		System.out.println("查找任务： " + id);
		for (int i = 0; i < GameCore.dialogues.size(); ++i) {
			Task task = (Task) GameCore.dialogues.elementAt(i);
			if (task.id == id) {
				return task;
			}
		}
		return null;
	}

	void update(String title, String desc) {
		System.out.println("任务更新：" + title);
		this.title = title;
		this.description = desc;

	}
}
