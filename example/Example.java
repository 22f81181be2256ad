/*
 * Builds a Spring context over com.af.v4.system, prints whether the logic named by args[0] exists,
 * then prints its result for parameter text args[1], run remotely on service args[2] when given.
 */
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：运行命令行给出的Logic，参数为 logic名 参数文本 [服务名]；给出服务名时远程运行
 */
public class Example {
    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system")) {
            LogicService logicService = context.getBean(LogicService.class);
            System.out.println(logicService.has(args[0]));
            try {
                System.out.println(args.length > 2 ? logicService.remoteRun(args[2], args[0], args[1]) : logicService.run(args[0], args[1]));
            } catch (ServiceException e) {
                // Failures are printed instead of thrown, so the context still closes normally.
                System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
